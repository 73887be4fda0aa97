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

public class Audio73639 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

    private static boolean sFirstLaunch = true;
    /**
     * Static, so all instances of this activity share one ad policy object.
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

    private int accentColor;
    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;

    // Play Buttons
    private ImageButton playButton, pauseButton;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // LocalBroadcastManager
    private LocalBroadcastManager localBroadcastManager;

    // CacheManager
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    int fallbackTitleArg = -1;

    // Track Info
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared in isNewBadHtml; a live stream whose URI equals it skips the HTML fetch. It is
     * saved and restored under LastBad7Html. volatile makes a write on one thread visible to reads
     * on others.
     */
    volatile String lastBadHtml;

    // Refresh Menu Item
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    // Handy constants
    private static final String WRITE_EXT_STORAGE_PERM = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // Pending Playlist
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * -1 means nothing is pending. 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    boolean showingTrackInfo;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // Colors
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareOptionEnabled = false;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted work runs on the main looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Set from the AutoPlayTrack launch extra; -1 means no track. It is used up once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // audioService is checked for null again below before every use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refresh the player UI
            refreshPlayerUi();
            // If the player is paused, flash the time
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // If a playlist was loaded
            if (playlist != null && audioService != null) {
                // Get the current playlist from the audio service
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The same guard as setupPlaylistAdapter: nothing playing, or another list paused
                boolean autoPlayAllowed = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist);
                // If there is no playlist in the audio service
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Set the global playlist
                    audioService.setPlaylist(playlist);
                    // The service had no playlist of its own, so it takes ours and starts fresh
                    // instead of resuming.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Else the audio service had a playlist

                    // Update adapter using audio service playing playlist
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // The service already holds the same list. The activity adopts the
                        // service's object so that it and the adapter share the service's index
                        // and state. A different list in the service is left alone so it keeps
                        // playing.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Get the adapter for the recycler view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // If the adapter exists
                        if (adapter != null) {
                            // Update the adapter with the new playlist
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // If the auto play track was specified
                if (autoPlayTrack >= 0) {
                    // Play that track
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    // A track index from the launch intent wins over the plain autoplay flag. Both
                    // are cleared so the request plays only once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    // Else if play should start automatically when the service is bound
                    if (autoPlayPending) {
                        // Play the first track
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service once it is bound.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Name the cache file
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Merge any files that are in the old Cache file
            audioCacheService.mergeAndDeleteFile("Audio73639_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Metadata waiting for the cache service is dropped once that service is gone.
            playlistLoader = null;
        }
    };
    // Toggles the current time text on and off while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after every tick, so successive ticks alternate between shown and
                // hidden. stopTitleBlink forces the text visible again.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so updates stop on
     * their own after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when there is no position. The text then shows
                    // 0:00.
                    int position = audioService.getCurrentPosition();
                    // Update the seekbar
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // If the player is playing
                    if (audioService.isPlaying()) {
                        // Schedule progress update
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The animation needs the refresh menu item. If the menu is not built yet, refreshInProgress
     * is left true so that onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshing()
    {
        boolean needPost;
        if (refreshMenuItem != null) {
            needPost = false;
            final MenuItem mi = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.expandActionView(mi);
        } else {
            // Start the animation once the menu item exists
            needPost = true;
        }
        refreshInProgress = needPost;
    }

    private void stopRefreshing()
    {
        if (refreshMenuItem != null) {
            final MenuItem mi = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(mi);
        }
        // Cleared unconditionally so that a deferred start cannot fire after a stop.
        refreshInProgress = false;
    }

    /**
     * Looks the seek bar up again each time, because onStop nulls it. The bar is enabled only
     * while the service plays this playlist. Otherwise times reset to 0:00, the title shows
     * no-track and blinking stops. The title is replaced only when no view is cached, no status is
     * set, or the status is the no-track text. This is why playTrack and onStop null
     * trackTitleView.
     */
    private void refreshPlayerUi()
    {
        // Get the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // If the seekbar exists
        if (seekBar != null) {
            // If the service exists and the current playlist is being played
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Enable the seekbar
                seekBar.setEnabled(true);

                // If audio is loaded
                if (audioService.hasTrack()) {
                    // Set the seekbar max length
                    seekBar.setMax(audioService.getDuration());
                    // If text info is not set
                    if (trackTitleView == null || statusText == null || statusText.equals(Audio73639.this.getString(R.string.no_track))) {
                        // Set the text info
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update the seekbar
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Set the total time string
                    int total = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // If the player is playing
                    if (audioService.isPlaying()) {
                        // Schedule progress update
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. Only user drags seek, and only while
                // this playlist is the one playing. The time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // If the user is dragging the progress
                        if (fromUser && audioService != null) {
                            // If the current playlist is being played
                            if (isPlayingCurrentPlaylist()) {
                                // Set the position of the player
                                audioService.seekTo(progress);
                            }
                            // Display the position
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Update the play and pause button state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Service or playlist not running

                // Disable the seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Update the play and pause button state
                updatePlayPauseButtons(false);
                // Display 0:00 in the current time TextView
                setCurrentTimeText("0:00");
                // Display 0:00 in the total time TextView
                setTotalTimeText("0:00");
                // Set the player status to 'No track loaded'
                setTrackTitle(Audio73639.this.getString(R.string.no_track));
                // Stop the title from blinking
                stopTitleBlink();
                // Update the adapter to show that no tracks are playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The whole list is redrawn so no row keeps its playing state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Saves the playlist to a cache file
    private void savePlaylist()
    {
        // Create a playlist save intent
        Intent intent = new Intent("com.dradatec.karamna.Audio73639.PlaylistManager.action.SAVE",
                null, this, Audio73639_PlaylistManager.class);
        // Set the filename parameter
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73639_playlist.json");
        // The playlist reaches the manager through a static setter, not the intent, so it must be
        // set before startService.
        Audio73639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Returns the listening_to string, or an empty string when there is no text. Examples: "Song
     * (Album, Artist, Year)", "Song (Artist, Year)", "Song (Year)", or just "Song" when none is
     * set. A remote item then gets " " and its URI appended. With no title, the URI alone is used
     * and nothing else is appended.
     */
    private String getListeningToText(AudioItem audioItem)
    {
        String listeningText = "";

        // If there is a track
        if (audioItem != null) {
            String title = audioItem.title;
            // If the track has a title
            if (title != null && title.length() > 0) {
                // Get the track info
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // Format the track title
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showAlbum || showArtist || showYear) {
                    listeningText = title + " (";
                    if (showAlbum) {
                        listeningText += album;
                        // If the track has an artist
                        if (showArtist) {
                            listeningText += ", " + artist;
                        }
                        // If the track has a year
                        if (showYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else {
                        // If there is no album
                        if (!showArtist) {
                            // If the track has a year
                            if (showYear) {
                                listeningText += year;
                            }
                        }
                        else {
                            // If there is an artist
                            listeningText += artist;
                            // If the track has a year
                            if (showYear) {
                                listeningText += ", " + year;
                            }

                        }
                    }
                    // Close bracket
                    listeningText += ")";
                } else {
                    listeningText = title;
                }
                // If the track is remote, append its URI
                if (audioItem.isRemote()) {
                    // If there is already a title
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.uri;
                }
            } else {
                // File name
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return listeningText.length() > 0 ? Audio73639.this.getString(R.string.listening_to, listeningText) : "";
    }

    /**
     * The age limit travels as MAX_AGE_MILLISECS. onRestart and the normal onCreate path pass
     * 86400000, which is 24 hours. onCreate passes 0 while restoring track info.
     */
    private void loadPlaylist(long freshnessMillis)
    {
        // Create a playlist load intent
        Intent intent = new Intent("com.dradatec.karamna.Audio73639.PlaylistManager.action.LOAD",
                null, this, Audio73639_PlaylistManager.class);
        // Set the filename parameter
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73639_playlist.json");
        // Set the 'MAX_AGE_MILLISECS' extra
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMillis);
        startService(intent);
    }

    // Fills the track info fields from the item and the (optional) stream metadata
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata)
    {
        String shoutcastInfo;
        // empty() is compared by reference. Only that shared instance, or null, takes the
        // title-only branch.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String eol = System.getProperty("line.separator");
            // With a stream song title, the title becomes the item title, two line separators,
            // then the song title.
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + eol + eol + metadata.getSongTitle() : item.title;
            // A non-zero status shows as online, zero as offline.
            shoutcastInfo = Audio73639.this.getString(metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    Audio73639.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                    Audio73639.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                    Audio73639.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                    Audio73639.this.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            // Set the track title
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        // Set the shoutcast info (if any)
        trackInfoShoutcast = shoutcastInfo;
        // Set the track artist
        trackInfoArtist = "";
        // Set the track album
        trackInfoAlbum = "";
        // Set the track year
        trackInfoYear = "";
        // Set the track description
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        // Both are cleared first, so a state saved from now on no longer asks to fetch track info
        // again.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posted to the handler so that removeDialog and showDialog run on the handler's
            // thread, whichever thread calls this.
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // Remove the progress dialog
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    //  Reset the scroll back to the top
                    trackInfoScrollY = 0;
                    // Set the 'showingTrackInfo' flag
                    showingTrackInfo = true;
                    // Show the track info dialog
                    showDialog(2);

                    // The label is "Valid" when the URI is non-null and differs from lastBadHtml,
                    // and "Invalid" otherwise.
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) Audio73639.this.findViewById(R.id.indicator_shuffle);
        // If the shuffle mode indicator exists
        if (shuffleIndicator != null) {

            int shuffleModeColor = secondaryColor;

            // SHUFFLE keeps the current icon and only recolours it with the primary colour. Every
            // other mode resets the icon and uses the secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(Audio73639.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeColor = secondaryColor;
                    break;
                case SHUFFLE:
                    shuffleModeColor = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(Audio73639.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeColor = secondaryColor;
                    // Change the icon colour
                    shuffleIndicator.setColorFilter(shuffleModeColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    // Returning here has the same effect as break followed by the colour call
                    // below.
                    return;
            }

            // Change the icon colour
            shuffleIndicator.setColorFilter(shuffleModeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // If there is a playlist set
        if (playlist != null) {
            // The activity's playlist and the service's may be separate objects. The service's
            // copy is reshuffled only when its order differs from ours, or when there is no
            // playlist here. So when both are one object, it is shuffled only once. The mode is
            // stored under PLAYLIST_MODE by enum name, and getSavedShuffleMode parses it back with
            // valueOf. Renaming a constant makes stored values fail to load.
            playlist.shuffleMode = shuffleMode;
            // If shuffle mode is being turned on
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the playlist
                playlist.shuffle();
            }
        }
        // Get the audio service playlist
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // If there is a playlist in the audio service
        if (audioServicePlaylist != null) {
            // Set the shuffle mode of the audio service playlist
            audioServicePlaylist.shuffleMode = shuffleMode;
            // If the shuffle mode is on and the audio service playlist doesn't share
            // the order of the set playlist (if any)
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                // Shuffle the audio service playlist
                audioServicePlaylist.shuffle();
            }
        }
        // Update the mode indicator
        updateShuffleIndicator(shuffleMode);
        // Get the preferences
        SharedPreferences sharedPref = Audio73639.this.getAudioPreferences();
        // If the preferences were loaded
        if (sharedPref != null) {
            // Get the preferences editor
            SharedPreferences.Editor editor = sharedPref.edit();
            // If the editor was loaded
            if (editor != null) {
                // Write the new shuffle mode
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // Commit the changes
                editor.commit();
            }
        }

        // If a message has been provided
        if (message != null && message.length() > 0) {
            // Display the message
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = (ImageView) Audio73639.this.findViewById(R.id.indicator_repeat);
        // If the repeat mode indicator exists
        if (repeatModeIndicator != null) {

            int repeatModeIconColor = secondaryColor;

            // Only ONE_TRACK and ALL_TRACKS use the primary colour. The final SRC_IN filter after
            // the switch replaces any filter set inside it.
            switch (repeatMode) {
                case OFF:
                    // Change the icon
                    repeatModeIndicator.setImageDrawable(
                            Audio73639.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIconColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    // Change the icon
                    repeatModeIndicator.setImageDrawable(
                            Audio73639.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIconColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    // Change the icon
                    repeatModeIndicator.setImageDrawable(
                            Audio73639.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Set the colour of the icon
                    int accentColor = ThemeUtils.getThemeAttrColor(Audio73639.this, R.attr.colorPrimary);
                    // This local accentColor hides the field of the same name.
                    repeatModeIndicator.setColorFilter(accentColor);
                    repeatModeIconColor = primaryColor;
                    break;
                default:
                    // Change the icon
                    repeatModeIndicator.setImageDrawable(
                            Audio73639.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIconColor = secondaryColor;
                    // Change the icon colour
                    repeatModeIndicator.setColorFilter(repeatModeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    return;
            }

            // Change the icon colour
            repeatModeIndicator.setColorFilter(repeatModeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stored under REPEAT_MODE by enum name and parsed with valueOf on reload. Renaming a constant
     * breaks loading.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Call the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // If a playlist is set
        if (playlist != null) {
            // Set the repeat mode
            playlist.repeatMode = repeatMode;
        }
        // Update the mode indicator
        updateRepeatIndicator(repeatMode);
        // Get the preferences
        SharedPreferences sharedPref = Audio73639.this.getAudioPreferences();
        // If the preferences were loaded
        if (sharedPref != null) {
            // Get the preferences editor
            SharedPreferences.Editor editor = sharedPref.edit();
            // If the editor was loaded
            if (editor != null) {
                // Write the new repeat mode
                editor.putString("REPEAT_MODE", repeatMode.name());
                // Commit the changes
                editor.commit();
            }
        }

        // If a message has been provided
        if (message != null && message.length() > 0) {
            // Display the message
            showToast(message);
        }
    }

    /**
     * OK and Cancel both call the same listener, which must branch on which. Back or touching
     * outside reports to cancelListener instead.
     */
    private void showConfirmDialog(String message, final android.content.DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons report to the same listener
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause is shown only when playing and the service
     * holds this playlist. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // If we're actually playing the current track
        if (isPlaying && isPlayingCurrentPlaylist()) {

            // Change pause button enabled state
            boolean hide = true;

            if (playButton == null) {
                playButton = (ImageButton) Audio73639.this.findViewById(R.id.play);
            }
            if (playButton != null) {
                if (hide) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) Audio73639.this.findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (hide) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        } else {
            // Change play button enabled state
            boolean hide = false;

            if (playButton == null) {
                playButton = (ImageButton) Audio73639.this.findViewById(R.id.play);
            }
            if (playButton != null) {
                if (hide) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) Audio73639.this.findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (hide) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty. Otherwise it
        // checks the path on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String html)
    {
        // Null is never new. Any other string is new unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private void checkStoragePermission(int request, int trackIndex)
    {
        // Store the requested permission and track index
        pendingPermissionRequest = request;
        // Stored before anything else, because the dialog callbacks and onRequestPermissionsResult
        // read these fields, not the parameters. Request codes 1, 2 and 3 mean ringtone,
        // notification and alarm, and double as permission request codes.
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, WRITE_EXT_STORAGE_PERM) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXT_STORAGE_PERM)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Reads the stored field, so the result comes back under
                                        // the same code that checkStoragePermission was given.
                                        ActivityCompat.requestPermissions(Audio73639.this,
                                                new String[]{WRITE_EXT_STORAGE_PERM},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Clear permission request info
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Clear permission request info
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXT_STORAGE_PERM}, request);
            }
        } else {
            // With permission already held, the sound is set at once and the pending values are
            // cleared.
            switch (request) {
                case 1:
                    // Set the track as the ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Set the track as the notification sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Set the track as the alarm sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear permission request info
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void checkWriteSettingsPermission(final int request, final int trackIndex)
    {
        // Kept until onActivityResult gets request 50 back from the settings screen, where the
        // flow goes on into checkStoragePermission.
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Clear the pending permission request
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending permission request
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // Reuse a single toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 means no custom player colour. The toolbar theme's text colour is then used if one is
     * set. The secondary colour starts equal to the primary and is replaced by the toolbar theme's
     * secondary text colour when there is one. Controls and times get the primary colour; the
     * shuffle and repeat indicators get the secondary.
     */
    private void applyThemeColors(int playerColor)
    {
        // If there is no custom player color
        if (playerColor == -1) {
            // If there is a custom toolbar theme
            int toolbarThemeResId = ThemeUtils.getThemeAttrResId(Audio73639.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                // Get the text color using the toolbar theme
                playerColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(Audio73639.this, toolbarThemeResId));
                primaryColor = playerColor;
            }
        } else {
            primaryColor = playerColor;
        }
        secondaryColor = primaryColor;
        // If there is a custom toolbar theme
        int toolbarThemeResId = ThemeUtils.getThemeAttrResId(Audio73639.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // Get the secondary text color using the toolbar theme
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(Audio73639.this, toolbarThemeResId), primaryColor);
        }

        // Apply tinting to the play controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }

    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. Only the three RingtoneManager
     * types reach getSoundTypeName, which throws for anything else.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            // Check that the playlist is loaded
            if (playlist != null) {
                // Get the selected track

                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                // If the track was found
                if (item != null) {

                    // If the sound is a live stream
                    if (item.type.isLiveStream()) {
                        // Display an error message
                        Toast.makeText(Audio73639.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // If we are trying to set the ringtone on a device with no telephony support (e.g. Wi-Fi Only tablet)
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Display an error message
                            Toast.makeText(Audio73639.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The audio folder goes along because the item's URI alone may not
                            // locate the file.
                            Intent setRingtoneIntent = new Intent(Audio73639.this, SetRingtoneService.class);
                            // Pass the AudioItem as an extra
                            setRingtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                            // Pass the audio folder as an extra
                            setRingtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            // Pass the ringtone type as an extra
                            setRingtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    // Display an error message
                    Toast.makeText(Audio73639.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Display an error message
                Toast.makeText(Audio73639.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio73639.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String position)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The current index is set even when the service is not bound. The item is read from the
     * adapter at the same index. The playlist is handed to the service with resume turned off.
     * trackTitleView is nulled so the next refreshPlayerUi rewrites the title. If the service is
     * not bound yet, it is bound with the same play intent.
     */
    private void playTrack(final int index)
    {
        // If the playlist exists
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the adapter for the recycler view
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // If the selected track exists and the service is running
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Go through the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Set the play track intent
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio73639.this, audioService.getClass());

            // Set the track index
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // Bind the service if it isn't bound yet
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Reflect the connection status in the Ui
                refreshPlayerUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so it still reaches the saved state.
     */
    private void setTrackTitle(String trackTitle)
    {
        // Store the track title
        statusText = trackTitle;
        // Get the track title textview
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        // If the track title textview exists
        if (trackTitleView != null) {
            // Set the value
            trackTitleView.setText(trackTitle);
        }
    }

    /////////////////////////////////////////////////////////////
    // Returns the user-friendly type name, based on its number
    // param: type - The specified sound type
    // return: The user-friendly type name
    /////////////////////////////////////////////////////////////
    private String getSoundTypeName(int type)
    {
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        int soundTypeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundTypeId);
    }

    //////////////////////////////////////////////////////////
    // Returns the analytics event name for this activity type
    // return The event name
    //////////////////////////////////////////////////////////
    private static String getEventPrefix()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The rules travel through a static setter, as in savePlaylist. The name and id match the
     * playlist built in onCreate. The manager is asked to save after expanding, under the same
     * file name loadPlaylist reads.
     */
    private void expandPlaylist()
    {
        // Create a playlist expand intent
        Intent intent = new Intent("com.dradatec.karamna.Audio73639.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio73639_PlaylistManager.class);
        // Create the rules for the playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio73639/playlist_80";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = Audio73639.this.getClass().getName();
        // Store the playlist for the playlist manager
        Audio73639_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the resource IDs
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73639_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73639_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73639_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73639_track_types);
        // Set the filename
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73639_playlist.json");

        // Set the 'SAVE_AFTER_EXPANDING' extra
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context is used for the intent, so the expansion is not tied to this
        // activity instance.
        startService(intent);
        // Start the refresh animation
        startRefreshing();
    }

    /**
     * Returns at once without a RecyclerView. The adapter is created once and later only has its
     * playlist swapped. The saved scroll position is applied on every call.
     */
    private void setupPlaylistAdapter()
    {
        // If necessary view isn't loaded
        if (recyclerView == null) {
            return;
        }
        // If the adapter hasn't been created
        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73639));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Update the adapter with the new playlist
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // If play should start automatically when the audio service becomes connected
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A paused copy of this playlist, or
                // anything actually playing, is not interrupted.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // If nothing is playing or a different playlist is paused
                if (audioService.isStopped() ||
                        audioService.isPaused() && !same) {
                    // Play the specified track
                    playTrack(autoPlayTrack);
                }
                // The requested track is used up even when playback was not started, so it can
                // never fire later. Without a service, autoplay waits for onServiceConnected.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // If nothing is playing or a different playlist is paused
                if (audioService.isStopped() ||
                        audioService.isPaused() && !same) {
                    // Play the first track
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Unlike getPreferences, this file name does not depend on the activity class, so the shuffle
     * and repeat modes stored here are not per activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences preferences = getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * getSavedRepeatMode returns non-null whenever the preferences exist, defaulting to OFF. The
     * playlist and service fallbacks matter only when the preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Try and get the repeat mode from the preferences
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // If no repeat mode was saved
        if (repeatMode == null) {
            // If a playlist already exists, read the repeat mode from there
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Else read the repeat mode from the audio service
                repeatMode = audioService.getRepeatMode();
            } else {
                // Else use the 'off' mode
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * As with repeat: the saved value, defaulting to SEQUENTIAL, wins whenever the preferences
     * load.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Try and get the shuffle mode from the preferences
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // If no shuffle mode was saved
        if (shuffleMode == null) {
            // If a playlist already exists, read the shuffle mode from there
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Else read the shuffle mode from the audio service
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Else use the 'sequential' mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        Playlist.RepeatMode repeatMode = null;
        // Get the preferences
        SharedPreferences sharedPref = Audio73639.this.getAudioPreferences();
        // If the preferences were loaded
        if (sharedPref != null) {
            // Read the repeat mode
            String playlistState = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Convert the string to a repeat mode
            repeatMode = Playlist.RepeatMode.valueOf(playlistState);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
        Playlist.ShuffleMode shuffleMode = null;
        // Get the preferences
        SharedPreferences sharedPref = Audio73639.this.getAudioPreferences();
        // If the preferences were loaded
        if (sharedPref != null) {
            // Read the shuffle mode
            String playlistState = sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Convert the string to a shuffle mode
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistState);
        }
        return shuffleMode;
    }

    /**
     * These are per-activity preferences; listIndex defaults to 0.
     */
    private void restoreListPosition()
    {
        // Get the preferences
        SharedPreferences sharedPref = Audio73639.this.getPreferences(Context.MODE_PRIVATE);
        // If the preferences were loaded
        if (sharedPref != null) {
            // Get the list position
            int listIndex = sharedPref.getInt("listIndex", 0);
            // Restore the list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void saveListState()
    {
        // Get the first visible row
        int listIndex = 0;
        if (layoutManager != null) {
            // Only a completely visible row counts. NO_POSITION falls back to row 0. With no
            // layout manager, nothing is written.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        } else {
            return;
        }
        // If we didn't retrieve a valid position
        if (listIndex == RecyclerView.NO_POSITION) {
            // Use the first row
            listIndex = 0;
        }

        // Get the preferences
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // If the preferences were loaded
        if (sharedPref != null) {
            // Get the preferences editor
            SharedPreferences.Editor editor = sharedPref.edit();
            // If the editor was loaded
            if (editor != null) {
                // Store the list position
                editor.putInt("listIndex", listIndex);
                // If the playlist isn't null
                if (playlist != null) {
                    // Store the playlist state
                    editor.putString("playerState", playlist.playbackState.name());
                    // Store the index of the current track
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // Commit the changes
                editor.commit();
            }
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before Android M, changing system settings needs no runtime grant, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio73639.this);
        }
        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hands the playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.clearCache();
                // This branch runs only when the service's playlist does not match ours but is the
                // same list as newPlaylist. The playing track's index is then carried over to
                // newPlaylist.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while newPlaylist's item at it is
                    // the one the service reports as current. Otherwise the track is looked up
                    // again in newPlaylist.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The lookup is first by item, then by URI. If both give -1, the index
                            // is left unchanged, because isValidIndex rejects -1 below.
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
                // The playback state is copied from the service whenever the service had any
                // playlist, so the list rows show the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio73639_activity_title);
        // Track analytics
        Analytics.logEvent("Audio", "Play", "Audio73639");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isDrawerEnabled()
    {
        return false;
    }

    @Override
    protected final String getAnalyticsCategory()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio73639_activity_title);
    }

    @Override
    protected final boolean isAdAllowed()
    {
        return adHelper.isAllowed(Audio73639.this, "none");
    }

    @Override
    protected final void initContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd()
    {
        super.loadContentAd();
        // Load the banner ad
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no custom background. The player colour is passed on, where -1 also means none.
     */
    @Override
    protected final void applyThemeColor(final int backgroundColor, final int playerColor)
    {
        // If there is a custom background color
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            // If the music controls layout exists
            if (musicControlsLayout != null) {
                // Set the background color
                musicControlsLayout.setBackgroundColor(accentColor);
            }
        }
        // Apply the theme colors
        applyThemeColors(playerColor);
    }

    /**
     * Group ids are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info. The item id is
     * the track index, which onContextItemSelected uses to find the track. The ringtone entry is
     * added only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Check that the playlist has been created and the index is valid
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get the selected track
            AudioItem item = playlist.getItem(position);

            // Set the header
            if (item != null) {
                // Use the track title for the header
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Set the ringtone option
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Set the notification sound option
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            // Set the alarm sound option
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                // Set the share option
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Play needs a bound service. It sends the playlist's current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio73639_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73639");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist plays, the service moves the track. Otherwise only the local
                // selection moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                switch (getRepeatMode()) {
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

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework keeps state across a configuration change. onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        // The list position is saved on every pause so returning restores it.
        super.onPause();
        // Store the list position
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        // Start the super
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // If the service isn't already bound or binding
        if (!serviceBound && !serviceBinding) {
            // Set before binding so a second onStart cannot bind again while a bind is
            // outstanding. onStop clears both flags together.
            serviceBinding = true;
            // Bind the service
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null,
                    Audio73639.this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Need to register receiver every time
        if (audioServiceReceiver == null) {
            // Prepare to receive broadcasts when the player status changes or if an error occurs
            final IntentFilter mainFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            mainFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mainFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            mainFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            mainFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is registered only when its field is null. onStop unregisters and
            // nulls them, so every start and stop pair leaves exactly one registration.
            // LocalBroadcastManager delivers only within this process.
            audioServiceReceiver = new AudioServiceReceiver();
            // Register the receiver
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, mainFilter);
            }
        }
        // Need to register receiver every time
        if (setRingtoneReceiver == null) {
            // Prepare to receive broadcasts when a ringtone is set or if an error occurs
            final IntentFilter mainFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            mainFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register the receiver
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, mainFilter);
            }
        }

        // Need to register receiver every time
        if (playlistManagerReceiver == null) {
            // Prepare to receive broadcasts from the playlist manager
            final IntentFilter mainFilter =
                new IntentFilter("com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mainFilter.addAction("com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mainFilter.addAction("com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mainFilter.addAction("com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mainFilter.addAction("com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register the receiver
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, mainFilter);
            }
        }
        // Refresh the player UI
        refreshPlayerUi();
    }

    /**
     * An expandable playlist not yet saved is written out here. The cache sync is cancelled and
     * the service unbound. trackTitleView and seekBar are nulled so the next refresh looks them up
     * again. stopRefreshing also clears any deferred animation request.
     */
    @Override
    public void onStop() {
        // Stop the super
        super.onStop();
        // If the playlist can be expanded
        if (playlistExpandable && !Audio73639_PlaylistManager.isSavingOrExpanding(Audio73639.this)) {
            // Save the playlist as JSON
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If the app is bound or binding to the service
        if (serviceBound || serviceBinding) {
            // Unbind from the service
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // If the receiver is set to receive broadcasts
        if (audioServiceReceiver != null) {
            // Disable broadcast receiver
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

            // If the receiver is set to receive broadcasts
            if (setRingtoneReceiver != null) {
                // Disable broadcast receiver
                localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }

        // If the receiver is set to receive broadcasts
        if (playlistManagerReceiver != null) {
            // Disable broadcast receiver
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    private static boolean isExternalStorageMounted()
    {
        // Get the external storage state
        String state = Environment.getExternalStorageState();
        // If the external storage is available
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Only MEDIA_MOUNTED counts. A read-only mount returns false.
            return true;

        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == 50) {
            // Check whether the user has set the permission
            if (canWriteSettings()) {
                // If there is a pending permission request
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    // resultCode is not consulted; canWriteSettings decides. The flow goes on only
                    // when both pending values are set.
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Clear the pending permission request
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Cases 1 to 3 set the sound only when the first grant result is granted. An empty array
        // means the request was cancelled.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    // Set the track as the ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    // Set the track as the notification sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    // Set the track as the alarm sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Clear permission request info
        pendingPermissionRequest = -1;
        // Cleared in every case, including codes passed to the base class.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Check if the playlist can be expanded
        if (playlistExpandable) {
            AdManager.refresh();
            // Get the playlist status
            PlaylistStatus status = Audio73639_PlaylistManager.readStatus(this);
            // A playlist last expanded is expanded again. A saved one is reloaded if it is younger
            // than 86400000 ms, which is 24 hours.
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist file
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Start the super
        super.onCreate(savedInstanceState);
        // Get the LocalBroadcastManager for receiving the service broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // localBroadcastManager must be set before onStart registers the receivers.
        setActivityTitle(R.string.Audio73639_activity_title);

        // The stub is inflated before the buttons are looked up, because they live in the
        // music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) Audio73639.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio73639.this.findViewById(R.id.pause);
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
        // recyclerView is dereferenced here and in other methods without a null check, so
        // audio_main must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        // Use a layout manager to position the items
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether track info was being shown or fetched
        boolean restoringTrackInfo;
        // If the activity state was saved (e.g. screen orientation change)
        if (savedInstanceState != null) {
            // A non-null pending item means the progress dialog was fetching info. Either flag
            // makes the playlist reload with a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Initialize the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Read refresh action variables
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // refreshInProgress is restored above so the rebuilt menu can start the animation.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Get the launch intent
        Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, which means no track requested.
        if (savedInstanceState == null && intent != null) {
            // Selected track index
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }

        // Initialize the 'should play' flag
        autoPlayPending = false;

        // If the playlist manager doesn't already hold a playlist
        if (!Audio73639_PlaylistManager.isLoadingOrExpanding(this)) {
            // If an expandable playlist is present in resources
            playlistExpandable = Playlist.isExpandable(Audio73639.this, R.array.Audio73639_track_types, R.array.Audio73639_track_files);
            // The refresh action exists only for an expandable playlist, which arrives later
            // through PlaylistManagerReceiver. A non-expandable one is built now from the four
            // resource arrays and shown at once.
            if (playlistExpandable) {
                // Enable the refresh button
                needRefreshAction = true;

                // Load the playlist file (always reload while restoring track info)
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Create the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio73639/playlist_80";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio73639_track_files,
                        R.array.Audio73639_track_titles, R.array.Audio73639_track_descriptions,
                        R.array.Audio73639_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = Audio73639.this.getClass().getName();
                // The owner is the class name, the same as the owner given in expandPlaylist.
                playlist = resourceBuilder.build();

                // Populate the list view
                setupPlaylistAdapter();
            }
        } else {
            // Check the playlist is expandable on first run
            if (savedInstanceState == null) {
                // This chained assignment sets both flags. It runs only without saved state;
                // otherwise both come from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio73639.this,
                        R.array.Audio73639_track_types, R.array.Audio73639_track_files);
            }

            // An expansion started earlier may still be running, so its animation resumes.
            if (Audio73639_PlaylistManager.isExpanding(this)) {
                // Start the refresh animation
                startRefreshing();
            }
        }
        // Use the volume buttons to adjust the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the theme colors
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Start the super
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match the keys read in onCreate. AudioItem must be Parcelable for
     * GettingTrackInfo.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Start the super
        super.onSaveInstanceState(outState);

        // If a track info request is queued
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Store the 'showingTrackInfo' flag
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the track info dialog is being displayed
        if (showingTrackInfo && trackInfoView != null) {
            // Last scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is taken only while the dialog shows and its view exists.
                // Otherwise onCreate reads the default of 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Store the track title
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // Store the track album
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        // Store the track artist
        outState.putString("TrackInfoArtist", trackInfoArtist);
        // Store the track year
        outState.putString("TrackInfoYear", trackInfoYear);
        // Store the Shoutcast info
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        // Store the track description
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Store refresh action variables
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Store the playing status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An id of -1 is not a track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // The group id selects the action and the item id is the track index. Every handled group
        // returns true, even when nothing happened.
        switch (groupId) {
            case 1: {
                // If the ringtone option is enabled
                if (ringtoneEnabled) {
                    // If we have permission
                    if (canWriteSettings()) {
                        // Write-settings permission comes first. Without it, the settings screen
                        // is shown and onActivityResult continues later.
                        checkStoragePermission(1, itemId);
                    } else {
                        checkWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                // If the notification option is enabled
                if (notificationEnabled) {
                    // If we have permission
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    } else {
                        checkWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                // If the alarm option is enabled
                if (alarmEnabled) {
                    // If we have permission
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    } else {
                        checkWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // If the share option is enabled
                if (shareEnabled) {

                    Intent shareIntent = null;

                    // Check that the playlist has been created
                    if (playlist != null) {
                        // Get the selected track
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningText = getListeningToText(audioItem);
                            // Falls back to the title built from fallbackTitleArg when the
                            // listening text is empty.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, ResourceHelper.getTitle(Audio73639.this, fallbackTitleArg));
                            }

                            // Create the intent that shares the text
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            // Display an error message
                            Toast.makeText(Audio73639.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Display an error message
                        Toast.makeText(Audio73639.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Share the text
                    if (shareIntent != null) {
                        Audio73639.this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Remember the track and show the progress dialog
                        pendingTrackItem = audioItem;
                        // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                        // pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only cacheable items that are not live streams are downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Generate a request code
                        int requestId = RequestCodes.next();
                        // Get the current playlist
                        Playlist playlist = this.playlist;
                        // Get the track title
                        String trackTitle = audioItem.title;
                        // Create a play intent
                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
                                Audio73639.this, AudioService.class);
                        // Store the track index
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);
                        // Set the player type
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        // Include the playlist ID in the intent
                        if (playlist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
                        }
                        // Include the Playlist Manager prefix
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73639_PlaylistManager.getActionPrefix());

                        // If it has a title
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            // Set the track title
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
                        }

                        // Pass a pending intent that loads the playlist
                        Intent intent = Audio73639_PlaylistManager.createLoadIntent(Audio73639.this, "Audio73639_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next(). Otherwise
                        // intents that compare equal would share one PendingIntent and replace
                        // each other's extras.
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio73639.this, RequestCodes.next(), intent, 0));

                        // Convert the play intent to a pending one and pass that to the 'autoplay' parameter
                        PendingIntent playPendingIntent = PendingIntent.getService(Audio73639.this,
                                requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                // Start the download with the autoplay flag set
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // Else the cache service isn't bound
                                Intent downloadServiceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                downloadServiceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadServiceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadServiceIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio73639_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio73639");
                        } else {
                            // Display an error message
                            Toast.makeText(Audio73639.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Start the download
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            // Else the cache service isn't bound
                            Intent downloadServiceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            downloadServiceIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(downloadServiceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: {
                // If we have cache service and playlist objects
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Group 14 has no break, so it falls through and plays the track like group 15.
            case 14: {
            }
            case 15: {
                // Play the track
                playTrack(itemId);
                getEventPrefix();
                getString(R.string.Audio73639_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73639");
                break;
            }
            case 16: {
                // Pause and stop act only on the current track of this playlist while the service
                // plays it.
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Create a pause intent
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio73639.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Create a stop intent
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio73639.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                    // The service seeks to 0 only for the current track being played. The stored
                    // progress is reset whenever the cache service is bound. The list is redrawn
                    // if either happened.
                    if (audioService != null && playlist != null) {
                        boolean isControlling = (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId));

                        if (isControlling) {
                            // Seek to the beginning
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }

                        // Reset the track progress to zero
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        // If anything was reset
                        if (isControlling || audioCacheService != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            // If the adapter exists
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
                            if (audioCacheService != null) {
                                // Delete the cached file
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Else the cache service isn't bound
                                Intent deleteServiceIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteServiceIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                startService(deleteServiceIntent);
                            }

                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // If we are supporting the share option
        if (shareOptionEnabled) {
            // With sharing on, the item is pinned to the toolbar with its icon. Otherwise it is
            // removed.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            // If the share action exists
            if (shareMenuItem != null) {
                // Provide a share button on the Toolbar instead of the overflow menu
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // If the share action exists
                if (shareMenuItem != null) {
                    // Provide a share button on the Toolbar instead of the overflow menu
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Display the 'share' icon
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option
            menu.removeItem(R.id.share);
        }

        // If the refresh action required
        if (needRefreshAction) {
            // The deferred animation starts here once the item exists. Without the refresh action,
            // the field is nulled so startRefreshing only records the request.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If the refresh animation was requested before the menu existed
            if (refreshInProgress) {
                // Start the refresh animation
                startRefreshing();
            }
        } else {
            // Remove the refresh option
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 is track info and dialog 3 is the progress dialog. trackInfoView is replaced
        // each time dialog 2 is created.
        switch (id) {
            case 2: {
                // Create a custom layout view for the track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Set the custom view and set up the button
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(Audio73639.this.trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear the flag, so a later state save records the
                        // dialog as closed.
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Reset the flag
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Reset the flag
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            }
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Setup cancel listener
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // respond to cancelled event (e.g. if back button is pressed)
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If a track info request is running
                        if (trackInfoTask != null) {
                            // Cancelling interrupts the task and drops the pending item.
                            // removeDialog discards the dialog, so the next showDialog(3) creates
                            // it again.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Remove the progress dialog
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio73639.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first so the refreshed list can return to it.
            case R.id.refresh:
            {
                // Save the current list viewing position
                saveListState();
                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio73639_activity_title);
                // Track analytics
                Analytics.logEvent("Audio", "Refresh", "Audio73639");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // If there is a playlist
                if (playlist != null) {
                    // Set the playlist repeat mode
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                // If there is a playlist
                if (playlist != null) {
                    // Set the playlist repeat mode
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                // If there is a playlist
                if (playlist != null) {
                    // Set the playlist repeat mode
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share:
            {
                // Construct a string that describes what we're listening to
                String listeningText = "";
                // If a track is loaded in the service
                if (audioService != null && audioService.hasTrack()) {
                    // The service's text is used unless it is empty or the no-track string. A
                    // remote item's URI is appended. Without a loaded track, the playlist's
                    // current item is used; with no text at all, the fallback title is.
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(Audio73639.this.getString(R.string.no_track))) {
                        listeningText = Audio73639.this.getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem playlistItem = audioService.getCurrentItem();
                    // If the item is remote, append its URI
                    if (playlistItem != null && playlistItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += playlistItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningToText(playlist.getCurrentItem());
                }
                // If there is nothing to share, use the fallback text
                String shareText = listeningText.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getTitle(Audio73639.this, fallbackTitleArg))
                        : listeningText;

                // Create the intent that shares the text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                Audio73639.this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    // Create a stop intent
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio73639.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
            }
        }

        // Anything not handled goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every showDialog, so the same dialog refills from the fields each time. A row with
     * empty text is hidden along with its heading and line.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // If the dialog is the track info dialog
        if (id == 2) {
            // If the dialog is being shown
            if (showingTrackInfo && trackInfoView != null) {
                View labelView;
                View lineView;
                TextView textView;

                // Display the track title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // If the track has an artist
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Display the artist heading
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    // Display the artist underline
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    // Display the artist name
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the artist
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // If the track has an album
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Display the album  heading
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    // Display the album underline
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    // Display the album name
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the album
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // If the track has a year
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Display the year  heading
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    // Display the year underline
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    // Display the year
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the year
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // If the track has shoutcast info
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Display the heading
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    // Display the underline
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        // Set the Shoutcast text
                        textView.setText(trackInfoShoutcast);

                        // Display the text
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the Shoutcast
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // If the track has a description
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Display the description heading
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    // Display the description underline
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);

                        textView.setVisibility(View.VISIBLE);
                        // Get the scroll view
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // If the scroll view exists, restore the scroll position
                        if(scrollView != null) {
                            // Posted so the scroll runs after layout has measured the text. The
                            // scroll is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide the description
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // If audio information is being requested
            final AudioItem audioItem = pendingTrackItem;
            // A live stream whose URI differs from lastBadHtml starts an HTML fetch. One equal to
            // it shows empty metadata at once. Other items load from assets or remotely.
            if (audioItem != null) {

                // If live stream
                if (audioItem.type.isLiveStream()) {
                    // If there is a new HTML page to extract tag data from
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        // Asynchronously load the raw HTML
                        HtmlLoadCallback htmlLoadCallback = new HtmlLoadCallback(Audio73639.this, audioItem);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlLoadCallback);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    // Create the callback for the track info task
                    InfoLoadCallback infoLoadCallback = new InfoLoadCallback(Audio73639.this, audioItem);

                    // If the file is an asset
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoLoadCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String audioUri = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is joined with a slash, so folder "audio" and URI
                            // "a.mp3" give "audio/a.mp3".
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioUri : audioUri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the dialog still shows what the
                            // item itself holds.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (Audio73639.this.handler != null) {
                                Audio73639.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Show what is known about the track
                                        removeDialog(3);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote file
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoLoadCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed and an error toast shown.
                if (Audio73639.this.handler != null) {
                    Audio73639.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio73639.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubmenuItem = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenuItem != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                // Get the menu item
                MenuItem menuItem = shuffleModeSubmenuItem.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Check the current repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenuItem = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenuItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the Off item.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        // Display this menu item
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        // Display this menu item
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                // Get the menu item
                MenuItem menuItem = repeatModeSubmenuItem.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // If a track info request is running
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Dropping the service reference keeps it from outliving the activity.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // RINGTONE_SET has no effect here; ERROR shows the service's message.
            String action = intent.getAction();
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73639.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This is decided before playlist is replaced, so it compares the service against the
            // old playlist. It is false when there is no service or the service holds a different
            // list. That keeps the audioService.setPlaylist calls below from running on a null
            // service.
            boolean updateService = true;
            // If the playlist has been loaded
            if ("com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the service if it has no playlist or the same one
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // The saved shuffle and repeat modes are read before the playlist is swapped.
                    // The loaded playlist then takes the user's modes, not whatever was stored in
                    // the file.
                    updateService = false;
                }
                // Get the current playlist settings
                Playlist.RepeatMode repeatMode = Audio73639.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio73639.this.getShuffleMode();
                // Get the loaded playlist
                Playlist loadedPlaylist = Audio73639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set the playlist repeat state
                    playlist.repeatMode = repeatMode;
                    // Set the playlist shuffle state
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Set up the adapter
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    // After a load the playlist is saved straight back, with the modes just
                    // applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the player UI
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink the current time
                        startTitleBlink();
                    }
                }
            } else if ("com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Saved playlist not loaded, start the expander service
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only update the service if it has no playlist or the same one
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Get the current playlist settings
                Playlist.RepeatMode repeatMode = Audio73639.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio73639.this.getShuffleMode();
                // Get the expanded playlist
                Playlist loadedPlaylist = Audio73639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set the playlist repeat state
                    playlist.repeatMode = repeatMode;
                    // Set the playlist shuffle state
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Set up the adapter
                    setupPlaylistAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop the refresh animation
                stopRefreshing();
            } else if (!"com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio73639.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                        {
                            // Stop the refresh animation
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives player broadcasts and updates the layout.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react when this activity's playlist is the one being played
            if (!isPlayingCurrentPlaylist()) {
                // Service broadcasts are dropped unless the service is playing this activity's
                // playlist. This keeps another playlist's playback from touching this screen.
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string. The service must always send
                // the STATE extra with a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        // Set the text info
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, so the user can stop a track
                        // that is still buffering.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        // Set the seekbar back to the beginning
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop, the title is blanked unless it already shows the no-track text,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(Audio73639.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Update the track item views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Any state change redraws the list so row states follow playback.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // Set the current time string
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no-track string. While stopped, a
                // non-empty text is blanked if a status other than no-track is already shown.
                if (trackTitle != null && trackTitle.length() != 0) {
                    // If the player is stopped and a status is already shown
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(Audio73639.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    // The now-playing text is empty or missing.
                    trackTitle = Audio73639.this.getString(R.string.no_track);
                }

                // Set the text info
                setTrackTitle(trackTitle);

            } else if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // A playing error has been detected
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");

                // If the error has a specified message
                if (errorMessage != null) {
                    // Display the error message
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Shows a live stream's 7.html status; a page that could not be had is remembered as lastBadHtml. */
    static final class HtmlLoadCallback implements HtmlFetchTask.Listener {
        private final Audio73639 activity;
        private final AudioItem item;

        HtmlLoadCallback(Audio73639 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata2 metadata) {
            if (metadata == null) {
                activity.lastBadHtml = item.uri;
            }
            activity.showTrackInfo(item, metadata);
        }
    }

    /** Shows the tags read from an asset or a file in the track info dialog. */
    static final class InfoLoadCallback implements TrackInfoTask.Listener {
        private final Audio73639 activity;
        private final AudioItem item;

        InfoLoadCallback(Audio73639 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
            activity.removeDialog(3);
            activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            activity.trackInfoArtist = artist != null ? artist : "";
            activity.trackInfoAlbum = album != null ? album : "";
            activity.trackInfoYear = year != null ? year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Checks each playlist entry's cache record against the files on disk and the service's
     * playback state. It returns a Boolean telling whether anything changed. activity must be
     * assigned before execute, and its fields are read from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73639 activity;
        // Synchronize the cache data and return true if it was changed
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // If a playlist and the cache service exist
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // If the audio service exists
                if (activity.audioService != null) {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get the playing track if this playlist is being played
                    AudioItem currentItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // For each of the tracks
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String sourceUri = track.uri;
                            boolean sameTrack = track.isSameAs(currentItem);
                            // If the cache manager is managing this track
                            if (activity.audioCacheService.isInCache(sourceUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(sourceUri);
                                // If the file has been downloaded
                                if (item.downloaded) {
                                    // If the cached file is gone, clear the downloaded flag
                                    if (!(cachingEnabled && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state without the flag gets the
                                    // flag back if the file exists. Otherwise it falls to NONE.
                                    // Either way it counts as a change.
                                    if (cachingEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // Queued records are downloaded only when stream caching is on,
                                // and never for live streams or items that are not cacheable.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queue the track for caching if this is not a live stream
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!same || !sameTrack)) {
                                    // The track is no longer being played
                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
                                    // A record left in PLAYING or STREAMING for a track the
                                    // service is not playing from this playlist is set to STOPPED.
                                    changed = true;
                                }

                            }
                            // The current track's record is set to STREAMING, PLAYING or PAUSED to
                            // match the service. A stopped service leaves it as it is.
                            if (same && sameTrack) {
                                // If audio service is playing this track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(sourceUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(sourceUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // If audio service is paused
                                    activity.audioCacheService.setState(sourceUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run. No playback states are
                    // changed.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String sourceUri = track.uri;
                            if (activity.audioCacheService.isInCache(sourceUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(sourceUri);
                                // If the file has been downloaded
                                if (item.downloaded) {
                                    // If the cached file is gone, clear the downloaded flag
                                    if (!(cachingEnabled && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns an autoboxed boolean, so this cast never yields null.
            Boolean changed = (Boolean) result;
            // If there was a change during synchronization
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    // If the adapter exists
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
