/*
 * Runs a screen that lists one audio playlist above a player strip and keeps both in step with a
 * bound AudioService, which plays the tracks, and a bound AudioCacheService, which records
 * downloads and per-track progress. The playlist comes from Audio73937_PlaylistManager in one of
 * three ways: it is loaded from a JSON file, expanded from resource arrays by a service call, or
 * built directly from those arrays. Results come back as local broadcasts that replace the shared
 * playlist field and hand it to the audio service. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so every service call checks for a null reference before
 * use. Track clicks, the play controls, context-menu actions, the ringtone permission flow and the
 * track-info dialogs all act on that one playlist field.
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
 * Acts as its own listener for the control buttons, for row clicks and context menus from
 * PlaylistAdapter, for theme colour changes and for playback errors, so the adapter and views call
 * back into this instance rather than into separate objects.
 */
public class Audio73937 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener,
    ActivityCallbacks.ColorListener,
    ActivityCallbacks.PlaybackErrorListener
{
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; HTML_DIALOG shows the collected track info and WAITING_FOR_HTML_DIALOG is
     * the progress dialog shown while that info is fetched.
     */
    private static final int HTML_DIALOG = 2;
    private static final int WAITING_FOR_HTML_DIALOG = 3;

    /**
     * Static, so one ad policy object is shared by every instance of this screen; isAdAllowed asks
     * it with the key "none".
     */
    private static AndromoActivity.AdPolicy sActivityHelper = new AndromoActivity.AdPolicy();
    private static boolean sFirstRun = true;

    /**
     * Passed to ResourceHelper.getTitle to build the fallback share text when no track description
     * can be produced.
     */
    int sourceId = -1;

    /**
     * The three receivers are non-null only between onStart and onStop; onStart creates and
     * registers each one only when it is null, which keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    private SeekBar seekBar;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
     * the playlist is expandable and is kept across recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Together with pendingItemIndex, carries a ringtone request across the write-settings screen
     * and the storage permission prompt; -1 in either means no request is waiting, and both are
     * reset once the request is used or abandoned.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods treat null
     * as no playback available.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound turns true only once the connection callback runs, while serviceBindRequested
     * turns true as soon as bindService is called; onStart uses both so it does not bind again
     * while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBindRequested = false;
    /**
     * When set, the next pass through refreshList or onServiceConnected starts track 0; onCreate
     * clears it and nothing shown here sets it.
     */
    private boolean autoPlayPending;

    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Created once and reused, so a new message replaces the one already on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * These three flags gate both the context-menu entries added in onCreateTrackContextMenu and
     * the handling of those entries in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Holds the visibility that the next blink tick applies to the current-time view.
     */
    private boolean titleVisible = false;
    private PlaylistLoader cacheListener;
    /**
     * Created when the activity is constructed, so posted runnables run on the UI thread; task
     * callbacks use it to touch dialogs and fields from there.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        // Each tick applies the stored visibility and then flips it, so successive ticks alternate
        // between shown and hidden while the timer runs.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reads the service position once, then posts itself again after 1000 ms only while the
     * service reports playing, so the loop ends by itself when playback stops or pauses. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    final String zeroTime = "0:00";
                    setCurrentTimeText(zeroTime);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private boolean playlistExpandable;
    private boolean shareEnabled = false;

    private boolean shareMenuEnabled = false;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastBadHtml;
    int trackInfoScrollY;

    AudioItem pendingTrackItem;
    private boolean retainingInstance;

    private String statusText;
    /**
     * On connect, the cache service is switched to the shared "audio_cache.dat" record file first,
     * and only then is this screen's own cache file merged into it and deleted; reversing the two
     * calls would merge into whichever file was current before.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73937_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * The connection callback is where playlist ownership is settled between this screen and the
     * service, so the UI is updated right after the reference is stored, and autoplay requests
     * that arrived before the bind are carried out only here or in refreshList.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Restores the blinking time display for paused playback, since onStop stops the blink
            // when the screen leaves.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If we have a different playlist instance than
            // the service, and it's not empty, update the
            // list adapter.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Computed before the service's list is changed below. For example, if the service
                // is paused on another playlist this is true, so a pending autoplay request may
                // take over playback; if it is paused or playing on this playlist, it is false.
                boolean autoPlayAllowed = audioService.isPreparing() || audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(serviceList));
                // A service with no tracks is given this screen's list without starting anything,
                // since autoplay is turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A track index requested through the launch intent is tried only once: it is
                // cleared whether or not autoPlayAllowed let it play.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Repeat and shuffle modes are stored in this named private preferences file, separate from
     * the per-activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns null only when no preferences object is available; a missing key gives OFF, and
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The stored preference wins whenever it can be read; the playlist, then the service, then OFF
     * are consulted only when loadRepeatMode returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the local list, updates the indicator, and stores it
     * with a synchronous commit, so the next getRepeatMode call reads it back. The toast appears
     * only for non-empty text, so menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same pattern as loadRepeatMode: null only without preferences, SEQUENTIAL for a missing key,
     * and an exception for an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The preference wins; playlist, service and then SEQUENTIAL are fallbacks used only when no
     * preferences can be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reorders the local list at once, while turning it off only changes the
     * mode field and leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled separately only when hasSameOrder says it
                    // differs from the local one, so a list already reordered above is not
                    // shuffled a second time.
                    if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only switches the tint to accentColor; every
     * other mode resets the shuffle drawable and tints it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;
        switch (shuffle) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Picks the drawable and tint per mode; the colour filter applied after the switch decides the
     * final look, so ALL_TRACKS ends tinted with accentColor and ONE_TRACK differs from it only by
     * its drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) return;
        int tint;
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = secondaryColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = accentColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary);
                // Overridden by the setColorFilter call after the switch.
                indicator.setColorFilter(tint);
                tint = accentColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = secondaryColor;
                break;
        }
        indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reads both modes through the getters, so the indicators show the stored preferences rather
     * than the fields of any one playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The play and pause buttons are kept mutually exclusive. The playing flag counts only when
     * the service holds this playlist, so playback of another list shows the play button here.
     * Views are looked up lazily, and visibility is set only when it actually changes.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if (playing) {
                if (playButton.getVisibility() != View.GONE) {
                    playButton.setVisibility(View.GONE);
                }
            }
            else if (playButton.getVisibility() != View.VISIBLE) {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if (playing) {
                if (pauseButton.getVisibility() != View.VISIBLE) {
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
            else if (pauseButton.getVisibility() != View.GONE) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever the playback state is, including
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The seek bar is looked up again on every call because onStop clears the field. Without a
     * service playing this list the strip is reset to "0:00" and the no_track title; otherwise the
     * bar's range, position, total time and click handling are rebuilt from the service.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            if ( audioService.hasTrack() ) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when nothing, or the
                // no_track placeholder, is shown; an error message set by a broadcast is therefore
                // not overwritten here.
                if ( titleView == null || statusText == null ||
                     statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if ( duration != -1 ) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop; progressUpdater keeps it going only
                    // while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on every call. Only user drags act: they seek only when
            // the service plays this list, but they update the time label in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The view is looked up on the first call and cached in the field; a missing view makes the
     * call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, because it is saved in the
     * instance state and compared against no_track by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Makes the time visible again after the timer stops, so it is not left hidden partway through
     * a blink.
     */
    private void stopBlinking() {
        if ( titleBlinkTask != null && currentTimeView != null ) {
            titleBlinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (titleBlinkTask != null) {
            titleBlinkTask.start();
        }
    }

    /**
     * Drops every playback broadcast unless the service is playing this screen's playlist, so
     * events for another list never change this strip.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            else if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws NullPointerException if the state extra is missing
                // and IllegalArgumentException if it names no constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button is shown while the track is still preparing, so the
                        // user can stop it before it plays.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // On stop, the bar and time are reset, and the title is blanked unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ( statusText != null &&
                             statusText.equals(getString(R.string.no_track)) == false ) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Uses position 0 when the extra is absent; nothing is done when the seek bar has
                // not been looked up.
                if ( seekBar != null ) {
                    int pos = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if ( newTitle == null || newTitle.length() == 0 ) {
                    newTitle = getString(R.string.no_track);
                }
                else if ( audioService != null &&
                          audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                          statusText != null &&
                          statusText.equals(getString(R.string.no_track)) == false ) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            }
            else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the manager's results: a load or expand installs the new playlist, a failed load
     * starts an expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the playlist held before the new one replaces it; it is true
                // when the service has no list or holds the same playlist, which decides below
                // whether the service is handed the new list.
                boolean matchesService = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the playlist is replaced, so the loaded list takes the
                // user's stored modes instead of the ones saved in its file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73937_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track over to the new list,
                    // refreshList rebinds the rows and may autoplay, and savePlaylist writes the
                    // result back through the manager.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Make the time blink if playback is paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failures fall through to an expansion, which reports back with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without a save, because expandPlaylist already asks
                // the manager to save after expanding; the animation is stopped even when no
                // playlist came back.
                boolean matchesService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio73937_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra
                                ("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant; only
                    // ERROR_EXPANDING has an effect here, which is ending the refresh animation.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(value);
                    switch (statusCode) {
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

    /**
     * Does nothing without a service or new list. When the service has a list, the cache is
     * cleared. If that list is not equal to the playlist field, which callers have already set to
     * newPlaylist, it must be the same playlist, otherwise the method returns without handing
     * anything over, and the current track is then mapped onto the new list. The service's
     * playback state is copied in, and the new list is finally given to the service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.clearCache();
                if ( !oldPlaylist.isEqualTo((Object) playlist) ) {
                    if ( !oldPlaylist.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    // The old list's current index is trusted only when the new list's item there is
                    // the service's current item. Otherwise the new list is searched by item, then by uri, and
                    // -1 means no match.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                                          audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if ( oldItem != null ) {
                            index = newPlaylist.indexOf(oldItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOf(oldItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Example: the old index is 3, but the new list's item 3 is another track and
                    // the service's current item is found at 5, so index 5 becomes current. When
                    // nothing matches, the index is -1 and the new list keeps its own current
                    // index.
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied only when the service had a list, so the new list starts out knowing
                // whether it is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only failures are reported, as a long toast with the service's error message; success is
     * handled silently.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73937.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones only, that the device has phone
     * service. Each failure shows its own toast; otherwise SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream,
                                           soundTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    final String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                final String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                               soundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value, so callers must pass one of the three constants.
     */
    private String soundTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    /**
     * Environment.MEDIA_MOUNTED means external storage is present and writable.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Publishes an empty expander-built playlist as the manager's current one, carrying this
     * screen's id, stored modes and owner class. It then asks the manager service to fill it from
     * the four resource arrays and save it to the JSON file. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast, either of which ends the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dradatec.karamna.Audio73937.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio73937_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73937/playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio73937_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                                     R.array.Audio73937_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                                     R.array.Audio73937_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    R.array.Audio73937_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    R.array.Audio73937_track_types);

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                        "Audio73937_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the JSON playlist, passing the maximum age in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.dradatec.karamna.Audio73937.PlaylistManager.action.LOAD",
                                   null, this, Audio73937_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                        "Audio73937_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to save is passed through the manager's
     * static current playlist, which must be set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dradatec.karamna.Audio73937.PlaylistManager.action.SAVE",
                                   null, this, Audio73937_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME",
                        "Audio73937_playlist.json");
        Audio73937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the stored position. Autoplay requests are handled here as well as in
     * onServiceConnected, because the playlist or the service can arrive in either order.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73937));
        }
        else {
            PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (newAdapter != null) {
                newAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Leaves both autoplay markers as they are when nothing was requested, so
            // onServiceConnected can still act on them.
            if (autoPlayPending == false && autoPlayTrack < 0) {
                return;
            }
            // Playback starts only while the service is preparing, or paused on a different list; a
            // requested track also plays while the service is stopped.
            boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());

            if ( autoPlayTrack < 0 ) {
                if (audioService.isPreparing() || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            }
            else {
                if ( audioService.isPreparing() || audioService.isStopped()
                        || (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayTrack);
                }
                // A requested track is cleared after one attempt even if the service state blocked
                // playback, and autoPlayPending is cleared in both branches.
                autoPlayTrack = -1;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Empty or null messages are ignored. Reusing one Toast means rapid mode changes show only the
     * newest text.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves the local list to the index, then uses the adapter lookup as a validity check and
     * returns when no item is found there. Otherwise it hands the list to the service and sends
     * the play action with the index. titleView is cleared so the next title update looks the view
     * up again, and the service is bound if it is not yet, or else the strip is refreshed.
     */
    private void playTrack(int index) {
        if (this.playlist!= null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ( item == null ) {
            return;
        }
        if ( audioService != null ) {
            audioService.setPlaylist(this.playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent nextIntent = new Intent(audioService.getPlayAction(),
                                       null, Audio73937.this, audioService.getClass());
            nextIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(nextIntent);

            titleView = null;
            if ( serviceBound == false ) {
                serviceBindRequested = true;
                bindService(nextIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The positive and negative buttons share one listener, which tells them apart by the which
     * argument; cancelling through back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                     .setMessage(message)
                     .setPositiveButton(android.R.string.ok, listener)
                     .setNegativeButton(android.R.string.cancel, listener)
                     .setOnCancelListener(cancelListener)
                     .create();
        dialog.show();
    }

    /**
     * Before Android M there is no separate write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request and asks for confirmation. On OK, the system write-settings screen is
     * opened with request code 50, and onActivityResult picks the request up again from the
     * pending fields. Any other answer, or cancelling, clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                  intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                  startActivityForResult(intent, 50);
                                  break;

                              case DialogInterface.BUTTON_NEGATIVE:
                                  pendingRingtoneType = -1;
                                  pendingItemIndex = -1;
                              default:
                                  pendingRingtoneType = -1;
                                  pendingItemIndex = -1;
                                  break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      public void onCancel(DialogInterface dialog) {
                          pendingRingtoneType = -1;
                          pendingItemIndex = -1;
                      }
                  });
    }

    /**
     * The values 1, 2 and 3 serve both as ringtone choices and as permission request codes, so
     * onRequestPermissionsResult can tell which sound type a storage grant was for. Without the
     * storage grant the method asks for it, with a rationale dialog when Android recommends one,
     * and returns; with it, the sound is set at once.
     */
    private void requestRingtonePermission(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              switch (which) {
                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                      pendingRingtoneType = -1;
                                                      pendingItemIndex = -1;
                                                      break;

                                                  case DialogInterface.BUTTON_POSITIVE:
                                                      // Uses the stored pending type as the request code,
                                                      // since the dialog callback runs after this method
                                                      // has returned.
                                                      ActivityCompat.requestPermissions(Audio73937.this,
                                                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                       pendingRingtoneType);
                                                      break;

                                                  default:
                                                      pendingRingtoneType = -1;
                                                      pendingItemIndex = -1;
                                                      break;
                                              }
                                          }
                                      },
                                      new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                              pendingRingtoneType = -1;
                                              pendingItemIndex = -1;
                                          }
                                      });
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  ringtoneType);
            }
            return;
        }
        // Maps the request code back to the RingtoneManager type: 1 to ringtone, 2 to notification
        // and 3 to alarm; other values set nothing.
        switch (ringtoneType) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Runs the sound change for the item stored before the prompt. Only a first result equal to
     * PERMISSION_GRANTED proceeds, and an empty result array counts as denied. The pending fields
     * are cleared afterwards for every request code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if ( view != null ) {
            switch (view.getId()) {
                // Hands the screen's playlist to the service and starts it at the list's current
                // index, or at 0 when there is no playlist, even if the service was playing a
                // different list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                                   null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) index = playlist.getCurrentIndex();
                        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        logEventPlay();
                        getString(R.string.Audio73937_activity_title);
                        Analytics.logEvent(getAnalyticsCategory(), "Play", "Audio73937");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                       null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service plays this list, the step is delegated to it; otherwise only
                // the local cursor moves and the rows are redrawn, with no playback started.
                case R.id.prev:
                    if ( isPlayingThisPlaylist() ) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                               null, Audio73937.this, audioService.getClass());
                        startService(intent);
                    }
                    else if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        final String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if ( isPlayingThisPlaylist() ) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                               null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if ( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between the two shuffle modes and shows a confirmation toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        final String text = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(mode, text);
                    }
                    else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        final String text = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(mode, text);
                    }
                }
                break;

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;

            }
        }
    }

    /**
     * Starting tints for the controls; applyToolbarTint replaces them, including in onCreate.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int playerBackgroundColor;

    /**
     * A colour of -1 means the toolbar theme's primary text colour is used; when the theme has no
     * toolbar_theme attribute, accentColor keeps its previous value. secondaryColor is derived
     * from the accent through the same theme, or else equals the accent. Play, pause, skip, title
     * and time views take the accent, and the two mode indicators take the secondary colour.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if ( imageView != null ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if ( imageView != null ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if ( trackTitleView != null ) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if ( currentTimeView != null ) {
            currentTimeView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if ( imageView != null ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if ( imageView != null ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( imageView != null ) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imageView != null ) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if ( totalTimeView != null ) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * A base colour of -1 leaves the control strip's background unchanged; the accent is always
     * passed on to applyToolbarTint, where -1 has its own meaning.
     */
    @Override
    protected final void applyThemeColor(int baseColor, int accentColor) {
        if (baseColor != -1) {
            playerBackgroundColor = baseColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(playerBackgroundColor);
            }
        }
        applyToolbarTint(accentColor);
    }


    /**
     * Negative positions, such as a row no longer bound to an item, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if ( position < 0 ) {
            return;
        }
        playTrack(position);
        logEventPlay();

        getString(R.string.Audio73937_activity_title);
        Analytics.logEvent(getAnalyticsCategory(), "Play", "Audio73937");
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    /**
     * Builds "audio_event" from the analytics category name.
     */
    private static String logEventPlay() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 matches the settings screen opened by requestWriteSettingsPermission. When
     * the grant is now present and a request is still pending, it moves on to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id names the action and the item id carries the row position, which
     * onContextItemSelected reads back as the track index. Nothing is added for an invalid
     * position, and a missing item still gets the sound and share entries under a generic header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone service, which matches the
            // check in setAsSound.
            if ( ringtoneMenuEnabled && hasPhoneService() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationMenuEnabled ) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmMenuEnabled ) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Wires the controls, restores dialog and menu state from a saved bundle, and reads the
     * autoplay request only on a fresh start. It then gets the playlist: from the manager when
     * tracks must be expanded, built directly otherwise, or left to pending manager broadcasts
     * when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio73937_activity_title);

        // The control layout is inflated from a stub whose inflated id is cleared; if inflation
        // yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if ( stub.inflate() == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        ImageButton button;
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.prev);
        if ( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if ( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( button != null ) {
            button.setOnClickListener(this);
        }
        // The recycler view must exist in the layout, since refreshList and several handlers use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingInfo = false;
        if ( savedState != null ) {
            // Restores track-info dialog data and the in-flight fetch item; a non-null
            // pendingTrackItem means a fetch was running when the old instance went away.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingTrackItem != null;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only without saved state, so a recreated screen does not
        // start the track again.
        if ( savedState == null && intent != null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its file, and a missing or
        // stale file leads to PLAYLIST_NOT_LOADED and then an expansion. A max age of 0 instead of
        // one day is passed when track info is shown or being fetched.
        if ( Audio73937_PlaylistManager.isLoadingOrExpanding(this) == false ) {
            playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio73937_track_types,
                                                         R.array.Audio73937_track_files);
            if ( playlistExpandable != false ) {
                needRefreshAction = true;
                long maxAgeMilliseconds;
                if ( showingTrackInfo || gettingInfo ) {
                    maxAgeMilliseconds = 0;
                }
                else {
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000;   // 1 day
                }
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Playlists that need no expansion are built synchronously from the resource
                // arrays with the stored modes, so the list is shown without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73937/playlist_39";
                expander = expander.withResources(this,
                                                  R.array.Audio73937_track_files,
                                                  R.array.Audio73937_track_titles,
                                                  R.array.Audio73937_track_descriptions,
                                                  R.array.Audio73937_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.ownerClassName = getClass().getName();

                this.playlist = expander.build();
                refreshList();
            }
        }
        else {
            // With the manager busy, its result arrives later through the receivers registered in
            // onStart; expandability is worked out here only on a fresh start, because a recreated
            // screen already restored it.
            if (savedState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio73937_track_types, R.array.Audio73937_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion still running from before; it is deferred until
            // the menu exists.
            if (Audio73937_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
        applyToolbarTint(-1);
    }

    @Override
    public final String[] getActivityClasses() {
        String[] classNames =
            getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * HTML_DIALOG keeps its inflated view in trackInfoView so onPrepareDialog can fill it each
     * time it is shown, and closing it by OK or cancel clears showingTrackInfo. Cancelling the
     * progress dialog cancels the fetch and clears pendingTrackItem, so a late callback sees the
     * mismatch and shows nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case HTML_DIALOG: {
                Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case WAITING_FOR_HTML_DIALOG: {
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(WAITING_FOR_HTML_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown only when enabled, and the refresh item only when the playlist can
     * be refreshed. Keeping a reference to the refresh item lets a deferred animation start as
     * soon as the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady ) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any info fetch and clears pendingTrackItem so callbacks that still arrive fail their
     * identity check; the service reference is dropped because the screen is going away.
     */
    @Override
    public void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True for a non-null uri other than the last one whose stream page fetch failed; a null uri
     * gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && uri.equals(lastBadHtml) == false);
    }

    /**
     * May be called from a task callback, so the fields are cleared at once and all dialog work is
     * posted to the UI thread. The runnable removes the progress dialog, fills the info fields and
     * shows HTML_DIALOG; artist, album and year start blank here and are filled later only by the
     * tag loaders.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata2 trackData) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(WAITING_FOR_HTML_DIALOG);
                    // TrackMetadata2.empty() is compared by reference. Any other non-null result is
                    // shown as stream data with online status, listeners and bitrate.
                    if (trackData != null && trackData != TrackMetadata2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is placed two lines below the item title, for
                        // example "Station" followed by a blank line and then "Current Song".
                        int length = trackData.getSongTitle().length();
                        if ( length > 0 ) {
                            trackInfoTitle = item.title + newline + newline +
                            trackData.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder textBuilder = new StringBuilder();
                        // Any non-zero online value counts as online; listener counts and bitrate
                        // are then formatted line by line into the shoutcast section.
                        String status =
                            getString(trackData.online != 0 ? R.string.metadata_status_online :
                                                R.string.metadata_status_offline);
                        textBuilder.append(status);
                        textBuilder.append(newline).append(getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners));
                        textBuilder.append(newline).append(getString(R.string.metadata_peak_listeners, trackData.peakListeners));
                        textBuilder.append(newline).append(getString(R.string.metadata_max_listeners, trackData.maxListeners));
                        textBuilder.append(newline).append(getString(R.string.metadata_bitrate, trackData.bitrate));

                        trackInfoShoutcast = textBuilder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(HTML_DIALOG);
                    String name = getAnalyticsCategory();
                    // The analytics label is "Invalid 7.html" when this uri matches the last
                    // failed fetch and "Valid 7.html" otherwise.
                    String text = isNewBadHtml(item.uri) ? "Valid 7.html" :
                                                           "Invalid 7.html";
                    Analytics.logEvent(name, "Show Track Info", text);
                }
            });
        }
    }

    /**
     * HTML_DIALOG is filled from the trackInfo fields whenever it is shown, with each optional
     * section hidden when its text is empty. WAITING_FOR_HTML_DIALOG starts the fetch for
     * pendingTrackItem each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == HTML_DIALOG) {
            if ( showingTrackInfo == false || trackInfoView == null ) {
                return;
            }
            TextView textView;
            View view;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if ( textView != null ) {
                String titleText;
                // A missing or empty title shows the track_has_no_title string instead of a blank
                // line.
                if ( trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    titleText = getString(R.string.track_has_no_title);
                }
                else {
                    titleText = trackInfoTitle;
                }
                textView.setText(titleText);
            }

            // Heading, divider line and text of each section are shown or hidden together, so an
            // empty field leaves no orphan heading; album, year, shoutcast and description follow
            // the same pattern.
            view = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( artistLine != null ) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( artistLine != null ) {
                    artistLine.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( albumLine != null ) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( albumLine != null ) {
                    albumLine.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( yearLine != null ) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( yearLine != null ) {
                    yearLine.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( shoutcastLine != null ) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( shoutcastLine != null ) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                if ( view != null ) {
                    view.setVisibility(View.VISIBLE);
                }
                if ( descriptionLine != null ) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null ) {
                        // Posted so the scroll is applied after the new text is laid out;
                        // trackInfoScrollY is read from the live dialog in onSaveInstanceState and
                        // reset to 0 for each new track.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if ( view != null ) {
                    view.setVisibility(View.GONE);
                }
                if ( descriptionLine != null ) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == WAITING_FOR_HTML_DIALOG) {
            final AudioItem item = pendingTrackItem;
            // Without an item there is nothing to fetch; the removal is posted so it runs after
            // this prepare call returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(WAITING_FOR_HTML_DIALOG);
                        }
                    });
                }
                String name = getAnalyticsCategory();
                Analytics.logEvent(name, "Show Track Info", "Error (AudioItem null)");
            }
            else if ( item.type.isLiveStream() ) {
                if ( isNewBadHtml(item.uri) == false ) {
                    TrackMetadata2 trackData = TrackMetadata2.empty();
                    showTrackInfo(item, trackData);
                }
                else {
                    pendingTrackItem = item;
                    HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata2 trackData) {
                            // A null result records the uri as a failed fetch, so the next request
                            // skips the network; the dialog is still shown with the item's own
                            // title and description.
                            if ( trackData == null ) {
                                lastBadHtml = item.uri;
                            }
                            // pendingTrackItem is replaced or cleared by cancelling, by
                            // destruction or by a newer request, so an identity mismatch means
                            // this result is no longer wanted.
                            boolean cancelled = pendingTrackItem != item;
                            if (cancelled == false) {
                                showTrackInfo(item, trackData);
                            }
                        }
                    };
                    HtmlFetchTask loader = new HtmlFetchTask(callback);
                    trackInfoTask = loader;
                    loader.execute(new String[] { item.uri });
                }
            }
            else{
                // Regular tracks have their tags read, from the asset file for bundled items and
                // from the uri otherwise; both loaders report through the same listener.
                pendingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        boolean cancelled = pendingTrackItem != item;
                        if (cancelled == false) {
                            showTrackInfo(item, TrackMetadata2.empty());
                            // Posted after showTrackInfo's own post, so the loaded tags replace
                            // its defaults and the open dialog is prepared again.
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        if ( title != null && title.length() > 0 ) {
                                            trackInfoTitle = title;
                                        }
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        if ( showingTrackInfo ) {
                                            showDialog(HTML_DIALOG);
                                        }
                                    }
                                });
                            }
                        }
                    }
                };
                // The asset path is prefixed with the playlist folder when one is set; for
                // example, folder "music" and file "a.mp3" open "music/a.mp3".
                if ( item.isAsset() ) {
                    AssetInfoTask loader = new AssetInfoTask(listener);
                    trackInfoTask = loader;
                    try {
                        String fileName = item.uri;
                        String assetPath;
                        if ( playlist == null || playlist.folder == null || "".equals(playlist.folder) ) {
                            assetPath = fileName;
                        }
                        else {
                            assetPath = playlist.folder + "/" + fileName;
                        }
                        loader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null ) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(WAITING_FOR_HTML_DIALOG);
                                    Analytics.logEvent(getAnalyticsCategory(),
                                                       "Show Track Info",
                                                       "Error (Can't open local file)");
                                }
                            });
                        }
                    }
                }
                else {
                    RemoteInfoTask loader =
                        new RemoteInfoTask(listener);
                    trackInfoTask = loader;
                    loader.execute(new String[] { item.uri });
                }
            }
        }
    }

    /**
     * The item id is the row position set when the menu was built; -1 and unknown groups go to the
     * superclass, and every handled group returns true even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch(item.getGroupId()) {

                case 14:    // Play
                case 15:
                    playTrack(index);
                    logEventPlay();
                    getString(R.string.Audio73937_activity_title);
                    Analytics.logEvent(getAnalyticsCategory(), "Play", "Audio73937");
                    break;

                case 18: {  // Rewind
                    boolean changed = false;
                    // When the row is the service's current track, playback seeks to 0 and any
                    // cached progress for that uri is reset; for any other row, only the cached
                    // progress is reset, and only when the cache service is bound. Rows are
                    // redrawn only if something changed.
                    if ( audioService != null && playlist != null ) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            changed = true;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            changed = true;
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        if (changed ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 16:    // Pause
                    // Pause and Stop act only on the row that the service is currently playing
                    // from this list; other rows are ignored.
                    if ( audioService != null && playlist != null &&
                         playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(index) ) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null, Audio73937.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:    // Stop
                    if ( audioService != null && playlist != null &&
                         playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(index) ) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                                null, Audio73937.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 11:    // Download and play
                    if ( playlist != null ) {
                        AudioItem item1 = playlist.getItem(index);
                        // Live streams and non-downloadable items are skipped. The play request is
                        // wrapped in a PendingIntent that the cache side fires after the download,
                        // together with a second PendingIntent that reloads the playlist file so
                        // the service can find the list again. Each PendingIntent gets its own
                        // code from RequestCodes.next, so they do not replace each other.
                        if (item1 != null && item1.isDownloadable() &&
                            item1.type.isLiveStream() == false ) {
                            PendingIntent afterDownload;
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item1.title;

                            Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                                       null, this, AudioService.class);
                            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio73937_PlaylistManager.getActionPrefix());
                            if ( title != null && !title.isEmpty() ) {
                                intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                Audio73937_PlaylistManager.createLoadIntent(this,
                                                            "Audio73937_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                                                                    loadIntent, 0);
                            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);


                            afterDownload = PendingIntent.getService(this, requestCode, intent, 0);

                            if (afterDownload != null) {
                                // Without a bound cache service the download is requested through
                                // an intent, which also starts the service; otherwise the bound
                                // instance is called directly with the same autoplay intent.
                                if ( audioCacheService == null ) {
                                    intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", afterDownload);
                                    startService(intent);
                                }
                                else {
                                    audioCacheService.startDownload(item1.uri, false, true, afterDownload);
                                }
                                logEventPlay();
                                getString(R.string.Audio73937_activity_title);
                                Analytics.logEvent(getAnalyticsCategory(), "Play", "Audio73937");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:    // Download
                    if ( playlist != null ) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() &&
                            item1.type.isLiveStream() == false ) {
                            // Same bound-or-intent choice as above, but without autoplay.
                            if ( audioCacheService == null ) {
                                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                          null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadFile(item1.uri, false);
                            }
                        }
                    }
                    break;

                case 13:    // Cancel download
                    if ( playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case 19:    // Delete
                    if ( playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            Intent intent;
                            // Deletion uses the same choice: an intent when the cache service is
                            // not bound, and a direct call otherwise.
                            if ( audioCacheService == null ) {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteFile(item1.uri);
                            }
                        }
                    }
                    break;


                // Each sound type first needs the write-settings grant and then storage
                // permission; the number passed is the request code that maps back to the
                // RingtoneManager type.
                case 1:     // Set as ringtone
                    if ( ringtoneMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:     // Set as notification sound
                    if ( notificationMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:     // Set as alarm
                    if ( alarmMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:     // Share
                    if ( shareEnabled ) {
                        Intent shareIntent = null;
                        if ( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ( audioItem != null ) {
                                // An empty description falls back to a "listening to" line built
                                // from the title of sourceId.
                                String toSend = describeNowPlaying(audioItem);
                                if ( toSend.length() == 0 ) {
                                    toSend = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, toSend);
                            }
                            else {
                                final String text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio73937.this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            final String text = getString(R.string.error_no_playlist);
                            Toast.makeText(Audio73937.this, text, Toast.LENGTH_LONG).show();
                        }
                        if ( shareIntent != null ) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case 6:     // Track info
                    if ( playlist != null ) {
                        AudioItem trackItem = playlist.getItem(index);
                        if ( trackItem != null ) {
                            pendingTrackItem = trackItem;
                            showDialog(WAITING_FOR_HTML_DIALOG);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return (true);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three are non-empty, and appends
     * the uri when the item allows it. For example, title "Song" with only year "1999" gives "Song
     * (1999)". Without a title the uri alone is used, and the result is wrapped in the
     * listening_to string or left empty so callers can fall back.
     */
    private String describeNowPlaying(AudioItem item) {
        String title;
        String artist;
        String album;
        String year;
        String trackDesc = "";

        if ( item != null &&
             item.title != null && item.title.length() > 0 ) {
            title = item.title;
            artist = item.artist;
            album = item.album;
            year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if ( hasArtist || hasAlbum || hasYear ) {
                trackDesc = title + " (";
                if ( hasArtist ) {
                    trackDesc += artist;
                    if ( hasAlbum ) {
                        trackDesc += ", " + album;
                    }
                    if ( hasYear ) {
                        trackDesc += ", " + year;
                    }
                }
                else if ( hasAlbum ) {
                    trackDesc += album;
                    if ( hasYear ) {
                        trackDesc += ", " + year;
                    }
                }
                else if ( hasYear ) {
                    trackDesc += year;
                }
                trackDesc += ")";
            }
            else {
                trackDesc = title;
            }
            if ( item.isUrlVisible() ) {
                if ( trackDesc.length() > 0 ) {
                    trackDesc += " ";
                }
                trackDesc += item.uri;
            }
        }
        else if ( item != null &&
                  item.uri != null && item.uri.length() > 0 ) {
            trackDesc = item.uri;
        }
        return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // Shows only the no_current_track message and does not scroll the list.
            case R.id.goto_current_track:
                final String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                logEventPlay();
                getString(R.string.Audio73937_activity_title);
                Analytics.logEvent(getAnalyticsCategory(), "Refresh", "Audio73937");
                Analytics.logEvent(getAnalyticsCategory(), "Refresh", null);
                handled = true;
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                break;

            case R.id.share:
                String toSend = "";

                // While the service has a track, the share text is its now-playing line, skipped
                // if it is the no_track placeholder, plus the uri when visible. Otherwise it
                // describes the playlist's current item, and with nothing to describe it falls
                // back to the source title.
                if ( audioService != null && audioService.hasTrack() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0 &&
                         nowPlaying.equals(getString(R.string.no_track)) == false ) {
                        toSend = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ( item1 != null && item1.isUrlVisible() ) {
                        if ( toSend.length() > 0 ) {
                            toSend += " ";
                        }
                        toSend += item1.uri;
                    }
                }
                else {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        AudioItem item1 = playlist.getCurrentItem();
                        toSend = describeNowPlaying(item1);
                    }
                }
                if ( toSend.length() == 0 ) {
                    toSend = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, toSend);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the list scroll position, along with the playback state and current track, each time
     * the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // always reflects the preferences rather than any one list.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item;
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if ( modeItem != null ) {
            subMenu = modeItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to an expandable playlist, an EXPANDED status from the manager starts a new
     * expansion, while SAVED reloads the file with a one-day age limit; any other status leaves
     * the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable != false ) {
            AdManager.refresh();
            PlaylistStatus status = Audio73937_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate, including "LastBad7Html". The
     * scroll offset is read from the open dialog only while track info is showing; otherwise the
     * previous value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( pendingTrackItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        boolean isScrollable = showingTrackInfo && trackInfoView != null;
        if ( isScrollable ) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service and the audio service, registers the three receivers and then
     * refreshes the strip. The strip shows the idle state until onServiceConnected fills in
     * playback details, because binding completes asynchronously.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if ( cacheServiceBound == false ) {
            // The bindService result is used as the bound flag, so onStop unbinds exactly when a
            // bind was accepted; the connection callback sets it again when it arrives.
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Skipped when a bind is already in flight, for example one started by playTrack before
        // the first connection callback.
        if ( serviceBound == false && serviceBindRequested == false ) {
            serviceBindRequested = true;
            Intent nextIntent = new Intent("com.dradatec.karamna.audio.action.START",
                                           null, Audio73937.this, AudioService.class);
            nextIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(nextIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73937.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the blink, unbinds both services, unregisters the receivers and clears the cached views that
     * updatePlaybackUi looks up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ( playlistExpandable != false && Audio73937_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The blink starts again when the service reconnects while paused.
        stopBlinking();

        if ( cacheServiceBound != false ) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Unbinds when a bind was only requested as well, because bindService registered the
        // connection even if onServiceConnected has not run yet.
        if ( serviceBound != false || serviceBindRequested != false ) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected final boolean isAdAllowed() {
        return sActivityHelper.isAllowed(this, "none");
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

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73937_activity_title);
    }

    // Starts the refresh progress now, or once the menu item exists.
    private void startRefreshAnimation() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner for
     * finished work.
     */
    private void stopRefreshAnimation() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index in this activity's own preferences; nothing is stored
     * before the layout manager exists.
     */
    private void saveListPosition() {
        int index = 0;
        if ( layoutManager != null ) {
            if ( (index = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1 ) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if ( pref != null ) {
                SharedPreferences.Editor editor = pref.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", index);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if ( pref != null ) {
            int index = pref.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A track index requested by the launching intent; -1 means none, and it is cleared after one
     * autoplay attempt.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    private CacheSyncTask cacheTask;

    /**
     * Reconciles the cache records for every playlist item with the files on disk and, when the
     * service is available, with what is playing now. It stops early when cancelled, and returns
     * whether any record changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73937 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if ( activity.playlist != null && activity.audioCacheService != null ) {
                boolean isAutoSaveEnabled = CachePreferences.isCacheEnabled();
                boolean isAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    boolean isPlayingThisList =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty stands in for the
                    // selected item so no row matches it.
                    AudioItem selectedItem = isPlayingThisList ?
                                             activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for ( int index = 0; index < count && !isCancelled(); ++index ) {
                        AudioItem item = activity.playlist.getItem(index);
                        if ( item == null ) {
                            continue;
                        }
                        final String uri = item.uri;

                        boolean isItemSelected = item.isSameAs(selectedItem);
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record marked downloaded stays so only if auto-save is on and its
                            // file exists; otherwise the flag is cleared.
                            if (cacheItem.downloaded) {
                                if (isAutoSaveEnabled && isCachedFile(cacheItem.fileName)) {
                                    // do nothing
                                } else {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark the file as not downloaded if the file was deleted
                                if (isAutoSaveEnabled && isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri,
                                                                        CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only when auto-download is on and the
                            // item is a downloadable, non-live track.
                            if ( isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED ) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.audioCacheService.downloadFile(item.uri, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING) {
                                if (isPlayingThisList && isItemSelected) {
                                    // don't change back to DOWNLOADED
                                } else {
                                    activity.audioCacheService.setState(uri,
                                                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                        }
                        // The playing row takes STREAMING or PLAYING from the service, or PAUSED;
                        // in any other service state its record is left as it is.
                        if ( isPlayingThisList && isItemSelected ) {
                            CacheItem.CacheState downloadState;
                            if ( activity.audioService.isPlaying() ) {
                                downloadState = activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused() ) {
                                downloadState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.audioCacheService.setState(uri, downloadState);
                            changed = true;
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for ( int index = 0; index < count && !isCancelled(); ++index ) {
                        AudioItem item = activity.playlist.getItem(index);
                        if ( item == null ) {
                            continue;
                        }
                        final String uri = item.uri;

                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (isAutoSaveEnabled && isCachedFile(cacheItem.fileName)) {
                                    // do nothing
                                } else {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark the file as not downloaded if the file was deleted
                                if (isAutoSaveEnabled && isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri,
                                                                        CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * True only with a bound cache service, a non-empty file name and a file that exists at
         * the path the service gives for it.
         */
        private boolean isCachedFile(String fileName) {
            return (activity.audioCacheService != null &&
                    fileName != null && fileName.length() > 0 &&
                    new File(activity.audioCacheService.getFilePath(fileName)).exists());
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
